/*
 * Exercises the playlist manager service through three outputs: the local broadcasts it sends, the
 * status it stores, and the JSON playlist file in the app's files. The listen method records each
 * broadcast as a short name with its status, and tests clear heard right before the step they
 * check. whileLoadHeld and whileExpansionHeld stall the manager's worker in the middle of a load
 * or an expansion, so a test can cancel, refresh or leave the screen while the worker is busy. The
 * shown, menu and titles helpers read the activity's playlist field, its toolbar menu and its
 * adapter rows.
 */
package com.drarevio.svip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions: broadcasts are PM + "broadcast." + name, and CANCEL is PM +
     * "action.CANCEL"; the STATUS extra uses a different prefix.
     */
    private static final String PM = "com.drarevio.svip.Audio592384.PlaylistManager.";
    /**
     * The four row titles in the form List.toString produces, which is the form titles returns.
     */
    private static final String FOUR = "[Morning Tone, Evening Tone, Remote Tone, Live Radio]";
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private File file;

    /**
     * Hears what the manager broadcasts, as "NAME:STATUS".
     */
    @Before
    public void listen() {
        Host.service(Audio592384_PlaylistManager.class);
        app = RuntimeEnvironment.getApplication();
        // The file the manager saves and loads; tests read it with saved() and rewrite or delete
        // it.
        file = app.getFileStreamPath("Audio592384_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.drarevio.svip.PlaylistManager.extra.STATUS");
                // "broadcast." is 10 characters, so the action
                // "…PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is
                // recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND"; actions without the extra keep just
                // the name.
                heard.add(intent.getAction().substring(PM.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @Test
    public void firstLaunchExpandsTheArraysAndSavesTheFile() throws Exception {
        Audio592384 activity = Host.launch().get();
        // With no file yet, loading reports NOT_FOUND, and the manager then expands the arrays and
        // saves the result.
        assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        assertEquals(FOUR, titles(activity));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(4, saved().getJSONArray("items").length());
    }

    @Test
    public void secondLaunchWithinADayShowsTheSavedListWithItsTrackAndTheUsersModes() throws Exception {
        ActivityController<Audio592384> first = Host.launch();
        // Two presses of next mark row 1, so the saved current index is above 0 and its restore
        // can be checked.
        first.get().findViewById(R.id.next).performClick();
        first.get().findViewById(R.id.next).performClick();
        Host.pump();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        int index = shown(first.get()).getCurrentIndex();
        List<Integer> order = shown(first.get()).shuffleOrder;
        assertTrue(index > 0);
        first.pause().stop().destroy();
        Host.pump();
        // Another user mode than the file's: the user's wins.
        app.getSharedPreferences("com.drarevio.svip.AudioActivity", 0).edit().putString("REPEAT_MODE", "ALL_TRACKS").commit();
        heard.clear();
        Audio592384 activity = Host.launch().get();
        // A file saved on leaving is loaded rather than expanded, and the load is then saved
        // again.
        assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
        Playlist playlist = shown(activity);
        assertEquals(FOUR, titles(activity));
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(order, playlist.shuffleOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
    }

    @Test
    public void aStaleFutureOrBadFileIsExpandedAgain() throws Exception {
        Host.launch().pause().stop().destroy();
        Host.pump();
        long savedAt = saved().getLong("savedAt");
        // Both calls parse the saved file anew, so one edit moves savedAt 25 hours back and the
        // other 1 hour ahead, and the edits do not stack; the third file is truncated JSON.
        String[] files = {saved().put("savedAt", savedAt - 25 * 3600000L).toString(),
                saved().put("savedAt", savedAt + 3600000L).toString(), "{\"items\": ["};
        String[] expected = {"STALE", "STALE", "ERROR_LOADING"};
        for (int n = 0; n < files.length; n++) {
            Files.write(file.toPath(), files[n].getBytes("UTF-8"));
            heard.clear();
            ActivityController<Audio592384> controller = Host.launch();
            assertEquals("[PLAYLIST_NOT_LOADED:" + expected[n] + ", PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
            assertEquals(FOUR, titles(controller.get()));
            // Each rewrite is replaced by a fresh save, whose savedAt lies within a minute of the
            // first one.
            assertTrue(Math.abs(saved().getLong("savedAt") - savedAt) < 60000);
            controller.pause().stop().destroy();
            Host.pump();
        }
    }

    @Test
    public void refreshShowsProgressWhileExpandingThenReplacesAndSavesTheList() throws Exception {
        Audio592384 activity = Host.launch().get();
        Playlist before = shown(activity);
        MenuItem refresh = menu(activity).findItem(R.id.refresh);
        // Deleting the file first means file.exists at the end proves the refresh saved a new one.
        Files.delete(file.toPath());
        heard.clear();
        assertTrue(menu(activity).performIdentifierAction(R.id.refresh, 0));
        whileExpansionHeld(() -> {
            // While the expansion is held, the refresh item shows its action view and the stored
            // status is EXPANDING; both clear once the expansion completes.
            assertTrue(refresh.isActionViewExpanded());
            assertEquals(PlaylistStatus.EXPANDING, status());
        });
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
        // The refresh installs a new Playlist object instead of changing the old one.
        assertNotSame(before, shown(activity));
        assertEquals(FOUR, titles(activity));
        assertTrue(file.exists());
    }

    @Test
    public void leavingSavesUnlessExpandingAndComingBackDoesWhatTheStatusSays() throws Exception {
        ActivityController<Audio592384> controller = Host.launch();
        heard.clear();
        controller.pause().stop();
        Host.pump();
        assertEquals("[PLAYLIST_SAVED]", heard.toString());
        String[] stored = {"SAVED", "EXPANDED", "CANCELLED_LOADING"};
        // A forced SAVED status loads the file, EXPANDED expands again, and CANCELLED_LOADING
        // leads to no broadcast at all.
        String[] expected = {"[PLAYLIST_LOADED, PLAYLIST_SAVED]", "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", "[]"};
        for (int n = 0; n < stored.length; n++) {
            app.getSharedPreferences("com.drarevio.svip.Audio592384.PlaylistManager", 0).edit().putString("STATUS", stored[n]).commit();
            heard.clear();
            controller.restart().resume();
            Host.pump();
            assertEquals(expected[n], heard.toString());
            controller.pause().stop();
            Host.pump();
        }
        // Leaving while the manager expands: only the manager's own save follows.
        controller.restart().resume();
        Host.pump();
        menu(controller.get()).performIdentifierAction(R.id.refresh, 0);
        heard.clear();
        // The screen stops while the expansion is held, and the only save heard is the one that
        // follows the expansion.
        whileExpansionHeld(() -> controller.pause().stop());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
    }

    @Test
    public void cancelWhileLoadingOrExpandingIsReportedAndStored() throws Exception {
        ActivityController<Audio592384> controller = Host.launch();
        controller.pause().stop();
        Host.pump();
        heard.clear();
        controller.restart();
        // The restart starts a load, which the pipe holds until cancel has been delivered.
        whileLoadHeld(this::cancel);
        assertEquals("[ERROR:CANCELLED_LOADING]", heard.toString());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        heard.clear();
        menu(controller.get()).performIdentifierAction(R.id.refresh, 0);
        // A second refresh that the cancelled manager still handles reports its cancellation alone.
        whileExpansionHeld(() -> {
            cancel();
            menu(controller.get()).performIdentifierAction(R.id.refresh, 0);
            Host.deliverStarted();
        });
        // The held expansion and the second refresh each report CANCELLED_EXPANDING, and that
        // status is stored.
        assertEquals("[ERROR:CANCELLED_EXPANDING, ERROR:CANCELLED_EXPANDING]", heard.toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void offlineTheListIsBuiltFromTheArraysWithoutTheManager() throws Exception {
        Host.setOnline(false);
        ActivityController<Audio592384> controller = Host.launch();
        assertEquals(FOUR, titles(controller.get()));
        // Offline the menu has no refresh item, and leaving the screen neither broadcasts nor
        // writes the file.
        assertNull(menu(controller.get()).findItem(R.id.refresh));
        controller.pause().stop();
        Host.pump();
        assertEquals("[]", heard.toString());
        assertFalse(file.exists());
    }

    private void cancel() {
        // Host.deliverStarted hands the CANCEL intent over at once, while the worker may still be
        // held.
        app.startService(new Intent(PM + "action.CANCEL", null, app, Audio592384_PlaylistManager.class));
        Host.deliverStarted();
    }

    /**
     * Hands the started intents over and holds the manager's worker inside its next load, on the
     * playlist file made a pipe that the test writes nothing to, while whileHeld runs on the main
     * thread; then lets everything settle.
     */
    private void whileLoadHeld(Runnable whileHeld) throws Exception {
        // mkfifo must exist on the machine running the tests, and it must exit with 0.
        assertTrue(file.delete());
        assertEquals(0, new ProcessBuilder("mkfifo", file.getPath()).start().waitFor());
        Host.deliverStarted();
        // Opening the pipe returns once the worker has opened it to read.
        try (FileOutputStream pipe = new FileOutputStream(file)) {
            whileHeld.run();
        }
        Host.pump();
        // The pipe is removed so that no later step finds it in place of the playlist file.
        assertTrue(file.delete());
    }

    /**
     * Hands the started intents over and holds the manager's worker inside its next expansion,
     * on the AssetManager lock that reading the track arrays takes, while whileHeld runs on the
     * main thread; then lets everything settle.
     */
    private void whileExpansionHeld(Runnable whileHeld) throws InterruptedException {
        // The main thread holds the lock before the intents are delivered, so the worker blocks
        // when its expansion reaches the track arrays.
        synchronized (app.getAssets()) {
            Host.deliverStarted();
            long end = System.currentTimeMillis() + 10000;
            // Polls every thread until one is BLOCKED with a manager frame on its stack, failing
            // after 10 seconds; whileHeld then runs, and leaving the block lets the expansion
            // finish.
            while (Thread.getAllStackTraces().entrySet().stream().noneMatch(thread ->
                    thread.getKey().getState() == Thread.State.BLOCKED && Arrays.stream(thread.getValue()).anyMatch(frame ->
                            frame.getClassName().equals(Audio592384_PlaylistManager.class.getName())))) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(10);
            }
            whileHeld.run();
        }
        Host.pump();
    }

    private PlaylistStatus status() {
        return Audio592384_PlaylistManager.readStatus(app);
    }

    private JSONObject saved() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    private static Playlist shown(Audio592384 activity) {
        // Reads the activity's private playlist field, so the checks see the exact object and can
        // tell whether it was replaced.
        return ReflectionHelpers.getField(activity, "playlist");
    }

    private static Menu menu(Audio592384 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String titles(Audio592384 activity) {
        // The titles come from the adapter's items in row order, so they do not depend on which
        // rows are laid out.
        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int n = 0; n < adapter.getItemCount(); n++) {
            titles.add(adapter.getItem(n).title);
        }
        return titles.toString();
    }
}
