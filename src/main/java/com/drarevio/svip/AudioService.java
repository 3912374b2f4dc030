package com.drarevio.svip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {
    enum State { Preparing, Playing, Paused, Stopped }

    int retryCount;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    State getState() {
        return State.Stopped; // placeholder
    }

    Playlist getPlaylist() {
        return null; // placeholder
    }

    void setPlaylist(Playlist playlist) {
        // placeholder
    }

    void setAutoResume(boolean autoResume) {
        // placeholder
    }

    int getCurrentPosition() {
        return -1; // placeholder
    }

    int getDuration() {
        return -1; // placeholder
    }

    boolean isPlaying() {
        return false; // placeholder
    }

    boolean isPaused() {
        return false; // placeholder
    }

    boolean isStopped() {
        return false; // placeholder
    }

    boolean isPrepared() {
        return false; // placeholder
    }

    boolean isStreaming() {
        return false; // placeholder
    }

    AudioItem getCurrentItem() {
        return null; // placeholder
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        // placeholder
    }

    Playlist.RepeatMode getRepeatMode() {
        return null; // placeholder
    }

    Playlist.ShuffleMode getShuffleMode() {
        return null; // placeholder
    }

    String getNowPlayingText() {
        return null; // placeholder
    }

    void seekTo(int ms) {
        // placeholder
    }

    String getPlayAction() {
        return "com.drarevio.svip.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.drarevio.svip.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.drarevio.svip.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.drarevio.svip.audio.action.PREV";
    }

    String getNextAction() {
        return "com.drarevio.svip.audio.action.NEXT";
    }

    static void onPlaylistLoaded(Playlist playlist) {
        // placeholder
    }

    static void onPlaylistExpanded(Playlist originalBeforeExpansion) {
        // placeholder
    }
}
