package com.drarevio.svip;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screen binds to it for its state and
 * drives it with the actions below; every change goes back to the screen as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.drarevio.svip.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.drarevio.svip.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.drarevio.svip.audio.action.STOP";
    private static final String ACTION_PREV = "com.drarevio.svip.audio.action.PREV";
    private static final String ACTION_NEXT = "com.drarevio.svip.audio.action.NEXT";
    private static final String BROADCAST_BASE = "com.drarevio.svip.broadcast.";
    private static final String EXTRA_BASE = "com.drarevio.svip.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_BASE + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
    /**
     * The cache file the screen makes active, whose downloaded copies are played instead of
     * streaming.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    /**
     * A failing track is tried this many more times before playback gives up.
     */
    private static final int MAX_RETRIES = 2;

    /**
     * The service that the playlist manager's hooks reach, on the main thread only.
     */
    private static AudioService instance;

    /**
     * Retries already spent on the current track. The screen resets it with each request.
     */
    int retryCount;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean streaming;
    private boolean autoResume;
    private int playerType;
    /**
     * A play request waiting for the playlist manager to load its playlist.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private AudioManager audioManager;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The track belongs to a playlist the service is not on: the manager loads it first.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else if (state == State.Paused && playlist != null && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                resume();
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null
                    && (ACTION_PREV.equals(action) ? playlist.previous() : playlist.next(Playlist.AdvanceMode.MANUAL))) {
                retryCount = 0;
                if (state == State.Stopped) {
                    // Nothing plays, so only the current track moves; the screen redraws its list
                    // on every state broadcast.
                    broadcastState();
                } else {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        setState(State.Stopped);
        audioManager.abandonAudioFocus(this);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Starts the track at index; an index that names no track starts the first in play order.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceMode.MANUAL);
            index = playlist.getCurrentIndex();
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        streaming = false;
        player = new MediaPlayer();
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_BASE + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            setDataSource(currentItem);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            onTrackFailed();
        }
    }

    /**
     * A bundled file from the playlist's asset folder, else a downloaded copy whose file exists,
     * else the remote address, which is streamed.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            AssetFileDescriptor descriptor = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
            return;
        }
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (cacheMap != null && cacheMap.isDownloaded(item.uri)) {
            String path = cacheMap.getPath(item.uri);
            if (path != null && new File(path).exists()) {
                player.setDataSource(path);
                return;
            }
        }
        streaming = true;
        player.setDataSource(item.uri);
    }

    /**
     * Tries the track again while retries are left, else stops and reports the error.
     */
    private void onTrackFailed() {
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        String text = getNowPlayingText();
        stop();
        broadcast(new Intent(BROADCAST_BASE + "ERROR")
                .putExtra(EXTRA_BASE + "ERROR_MESSAGE", getString(R.string.error_playing_track, text)));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        startPlayer();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        retryCount = 0;
        if (playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onTrackFailed();
        return true;
    }

    /**
     * A short loss of audio focus pauses and resumes when focus comes back, unless the user acted
     * in between (the screen then turns autoResume off); a lasting loss only pauses.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoResume && state == State.Paused) {
                resume();
            }
            autoResume = false;
        } else if (state == State.Playing) {
            pause();
            autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
        }
    }

    private void startPlayer() {
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(State.Playing);
    }

    private void resume() {
        autoResume = false;
        startPlayer();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        audioManager.abandonAudioFocus(this);
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (state != newState) {
            state = newState;
            broadcastState();
        }
    }

    private void broadcastState() {
        broadcast(new Intent(BROADCAST_BASE + "STATE_CHANGED")
                .putExtra(EXTRA_BASE + "STATE", state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Plays the waiting track once its playlist has arrived.
     */
    private void onPlaylistReady(Playlist loaded) {
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            retryCount = 0;
            play(pendingTrackIndex);
        }
    }

    private static void postToMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    State getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * The player is prepared while it plays or is paused.
     */
    boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    boolean isStreaming() {
        return streaming;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The current track's title, or its address when it has none; empty with no track.
     */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    void seekTo(int ms) {
        if (isPrepared()) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_BASE + "POSITION_CHANGED").putExtra(EXTRA_BASE + "SEEK_POSITION", ms));
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Called by the playlist manager on its worker thread once it has loaded a playlist.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.onPlaylistReady(playlist);
                }
            }
        });
    }

    /**
     * Called by the playlist manager on its worker thread once it has expanded a playlist. The
     * expanded playlist replaces the original in the manager's slot right after this call.
     */
    static void onPlaylistExpanded(final Playlist originalBeforeExpansion) {
        postToMainThread(new Runnable() {
            @Override
            public void run() {
                Playlist expanded = Audio592384_PlaylistManager.getCurrentPlaylist();
                if (instance != null && expanded != originalBeforeExpansion) {
                    instance.onPlaylistReady(expanded);
                }
            }
        });
    }
}
