/*
 * Runs playlist work for the app on a background queue: loading a playlist file, expanding the
 * current playlist from string-array resources, and saving it back to a file. Callers start the
 * service with action intents, and onHandleIntent handles them one at a time on a single worker
 * thread. Only cancel requests are acted on early, in onStartCommand. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so readStatus and its helpers
 * can report progress from outside the service. Results go out as local broadcasts. The static
 * currentPlaylist holds the latest loaded or expanded playlist and is the input for expand and
 * save.
 */
package com.drarevio.svip;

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

public class Audio592384_PlaylistManager extends IntentService {
    /**
     * The load, expand, save and cancel actions all start with this prefix, and each broadcast
     * action starts with BROADCAST_BASE.
     */
    private static final String ACTION_BASE = "com.drarevio.svip.Audio592384.PlaylistManager.";
    private static final String BROADCAST_BASE = "com.drarevio.svip.Audio592384.PlaylistManager.broadcast.";
    private static final String PREFERENCES_NAME = "com.drarevio.svip.Audio592384.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.drarevio.svip.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.drarevio.svip.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.drarevio.svip.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.drarevio.svip.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.drarevio.svip.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.drarevio.svip.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.drarevio.svip.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.drarevio.svip.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.drarevio.svip.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * Static, so it outlives each service instance and is shared with callers through the
     * accessors below. The expand and save requests read it, and successful load and expand
     * broadcasts replace it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread. It
     * matches the value persisted under KEY_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created per load and per save on the worker thread. onStartCommand and onDestroy may mark it
     * CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a cancel request. Once true, the current and later load or expand requests
     * handled by this instance report a cancelled status.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate. Every result broadcast is sent through it, so results stay inside the
     * app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio592384_PlaylistManager() {
        super("Audio592384_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio592384_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 switches off the staleness check in loadPlaylist. An intent without
        // this extra would instead use the one-day default read in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last status any instance persisted, so it also answers while the service is not
     * running. It parses the stored enum name and falls back to UNKNOWN when no status has been
     * written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(KEY_STATUS))
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Lets other components publish the playlist that a later expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status rather than the instance field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in a field initializer, because the service needs a Context
        // before it can obtain the instance.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled immediately instead of waiting in the queue
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while the worker may be busy. The volatile flag and the
            // loader and expander states let the running request see the cancellation when it next
            // checks them.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping the service also runs onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, but onHandleIntent has no branch
        // for it and ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader field is reused by savePlaylist, so it is left alone while the status is
        // SAVING. A write in progress is not marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING
                || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
                        || expander.state ==
                        Playlist.PlaylistExpander.ExpanderState.RUNNING))
            expander.cancel();
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        // Both copies must be updated together: the broadcasts send the field's name, and the
        // static checks read the stored preference.
        this.status = status;
        storePreference(KEY_STATUS, status);
    }

    private void storePreference(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is visible to readStatus as soon
                // as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same IntentService, but it will not hold up anything else. When all
     * requests have been handled, the IntentService stops itself, so you should
     * not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away; see
     *               {@link android.app.Service#onStartCommand}
     *               for details.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit. For example, with 86,400,000 ms a file
                // stamped an hour ago has an age of 3,600,000 ms and loads as FRESH.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns, so a cancel that arrives
                    // while the file is being read overrides the result and is reported as an
                    // error broadcast carrying CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                        return;
                    }
                    // A null result that was not cancelled means loadPlaylist already stored
                    // STALE, NOT_FOUND or ERROR_LOADING, and the not-loaded broadcast carries that
                    // status.
                    broadcastPlaylistNotLoaded(filename);
                    return;
                }
                // Reached only for a null or empty filename. No loader is created in that case.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local copy so that later changes to the static field do not alter the
                // playlist being expanded.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;
                boolean saveAfterExpanding = false;
                // Each ID must name a string array. Missing extras arrive as 0, which is then
                // passed to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes this test and reads the flag. If the flag is set,
                // savePlaylist then reports ERROR_SAVING for that null name.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before the long-running work, so a
                        // concurrent cancel request can reach it.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.name);
                        if (expander != null) {
                            String[] audioFiles = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.title = originalPlaylist.title;
                            expander.author = originalPlaylist.author;
                            expander.description = originalPlaylist.description;
                            expander.version = originalPlaylist.version;
                            // The four arrays are handed to the expander in order: files, titles,
                            // descriptions, track types. The metadata is copied from the original
                            // playlist, so the built playlist keeps its id, name, title, author,
                            // description and version.
                            expandedPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion takes precedence over a successfully built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the original playlist. The broadcast that follows
                    // then makes the expanded playlist current.
                    AudioService.onPlaylistExpanded(originalPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // The save runs on the same worker thread before this request ends. It sends
                    // its own saved or error broadcast after the expanded one.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or no filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            // ACTION_CANCEL is handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        Playlist playlist = null;
        try {
            // The time is taken before loading, so the age measures the file against the moment
            // the request began.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled()
                    && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED) {
                long age = timeNow - loader.timestamp;
                // A timestamp later than now gives a negative age and also counts as stale. For
                // example, with maxAgeMillisecs 1000 and a timestamp 5000 ms in the future, age is
                // -5000 and the status becomes STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = new Playlist(loader, this);
                setStatus(PlaylistStatus.FRESH);
                // FRESH is set here and not changed by the later loaded broadcast, so readers see
                // FRESH after a successful load.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                        : PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This must come before the IOException clause because FileNotFoundException is a
            // subclass of it. A missing file is thus reported as NOT_FOUND rather than as a
            // general load error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Invalid input is reported with the filename, which may be null. No loader is created in
        // that case.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // This replaces any loader left from an earlier load. While the status is SAVING,
        // onDestroy and the cancel checks act on this saving loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Notifies listeners that the loading of one of the playlist has just
     * completed.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        broadcastPlaylistLoadedOrExpanded(BROADCAST_PLAYLIST_LOADED, filename,
                playlist);
    }

    /**
     * Notifies listeners that the playlist file could not be loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        broadcastPlaylistLoadedOrExpanded(BROADCAST_PLAYLIST_EXPANDED, null,
                playlist);
        // broadcastPlaylistLoadedOrExpanded has already set this, so a non-null playlist is made
        // current either way.
        if (playlist != null)
            currentPlaylist = playlist;
    }

    private void broadcastPlaylistLoadedOrExpanded(String action, String filename,
                                                   Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is updated before the broadcast is sent. Receivers that call
            // getCurrentPlaylist therefore get the playlist whose id is in the intent.
            currentPlaylist = playlist;
            if (filename != null)
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Notifies listeners that the saving of the playlist describing the
     * current selection has just completed.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Notifies an error condition
     *
     * @param filename   the name of the file that is being loaded or saved
     * @param playlistId the id of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell cancellation apart from the various error statuses only through this
        // extra. The filename and playlist id are each added only when the caller supplies them.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
