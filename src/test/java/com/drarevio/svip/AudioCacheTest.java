/*
 * Drives the cache service through the screen's context menu on row 2 and through the service's
 * own intents. It checks item statuses, files, broadcasts and the saved map file. Each test gets a
 * fresh app from Host. launch seeds an old per-screen cache file and waits until the service has
 * merged and deleted it. It then records each PROGRESS broadcast as the notification's progress
 * value and every other cache broadcast by the last segment of its action.
 */
package com.drarevio.svip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.drarevio.svip.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Downloads for offline play. The remote track is served here on port 8765 (64000 bytes), with
 * the status, type and a hold half way that the tests choose.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * URI is the track the row-2 actions act on; OLD is the key of the entry in the seeded
     * per-screen file.
     */
    static final String URI = "http://127.0.0.1:8765/remote.wav", OLD = "http://127.0.0.1:8765/old.wav";
    static HttpServer server;
    /**
     * volatile because the server's handler thread reads what the test thread sets.
     */
    static volatile int code;
    static volatile String type;
    /**
     * halfSent opens once the first half is flushed; hold keeps the second half back until it is
     * counted down or 10 seconds pass.
     */
    static volatile CountDownLatch hold, halfSent;

    ActivityController<Audio592384> screen;
    AudioCacheService cache;
    Context app;
    /**
     * Cache broadcast names in arrival order, such as DOWNLOADED then SAVED.
     */
    final List<String> heard = new ArrayList<>();
    /**
     * One notification progress value per PROGRESS broadcast; a finished download ends at 64000.
     */
    final List<Integer> progress = new ArrayList<>();

    @BeforeClass
    public static void serve() throws IOException {
        // The fixed port 8765 is shared by the whole class, and close stops the server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/remote.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The declared length is 64000 whatever the status, so an error reply still carries a
            // body.
            exchange.sendResponseHeaders(code, 64000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[32000]);
                out.flush();
                // Counting down before waiting lets a test act in mid-download; with hold at zero
                // the await returns at once.
                halfSent.countDown();
                hold.await(10, TimeUnit.SECONDS);
                out.write(new byte[32000]);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    @AfterClass
    public static void close() {
        server.stop(0);
    }

    /**
     * Starts the app with an old per-screen cache file holding one entry.
     */
    @Before
    public void launch() throws IOException {
        code = 200;
        type = "audio/wav";
        // A zero latch lets the server send both halves without pausing.
        hold = new CountDownLatch(0);
        halfSent = new CountDownLatch(1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Written before launch so the service finds it on start;
        // anOldScreenCacheFileIsMergedInAndDeleted checks its progress of 7.
        Files.write(app.getFileStreamPath("Audio592384_cache.dat").toPath(), ("[{\"key\":\"" + OLD
                + "\",\"status\":\"READY\",\"progress\":7,\"file\":\"\",\"downloaded\":false}]").getBytes());
        screen = Host.launch();
        cache = Host.service(AudioCacheService.class);
        // Waiting for the deletion means the merge is done before any test body runs.
        until(() -> !app.getFileStreamPath("Audio592384_cache.dat").exists());
        IntentFilter filter = new IntentFilter("com.drarevio.svip.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction("com.drarevio.svip.AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Progress is read from the posted notification, not from the broadcast's extras.
                if (action.endsWith("PROGRESS"))
                    progress.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
                else
                    heard.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
    }

    /**
     * Row 2 is the remote track; group picks the menu action.
     */
    void select(int group) {
        Host.contextItem(screen.get(), group, 2);
    }

    /**
     * Work on threads of its own (downloads, the loader, saver and updater) is waited for.
     */
    static void until(BooleanSupplier condition) {
        // Fails the test after 5 seconds of wall-clock time.
        assertTrue(Host.pumpUntil(condition, 5000));
    }

    String saved() throws IOException {
        return new String(Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()));
    }

    /**
     * True when the saved file's text contains a progress field with this value; a missing file
     * counts as false.
     */
    boolean holds(String text) {
        try {
            return saved().contains("\"progress\":" + text);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The screen goes through stop and restart, then cache is read again from Host in case the
     * instance changed.
     */
    void restart() {
        screen.stop().restart();
        Host.pump();
        cache = Host.service(AudioCacheService.class);
    }

    /**
     * Starts the service directly with an action and the remote URI, without the screen.
     */
    void send(String action) {
        app.startService(new Intent("com.drarevio.svip.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra("com.drarevio.svip.extra.FROM_URI", URI));
        Host.pump();
    }

    Status status() {
        return cache.getItem(URI).status;
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy() {
        // Group 11 downloads then plays; the player must play the local copy, not stream it.
        select(11);
        AudioService player = Host.service(AudioService.class);
        until(player::isPlaying);
        assertEquals(Status.DOWNLOADED, status());
        assertEquals(64000, (int) progress.get(progress.size() - 1));
        assertFalse(player.isStreaming());
        assertEquals(URI, player.getCurrentItem().uri);
        // After the screen restarts, the item's status reflects the player that still has it.
        restart();
        assertEquals(Status.PLAYING, status());
    }

    @Test
    public void downloadKeepsTheTrackInTheCacheFolderWithoutPlaying() {
        select(12);
        until(() -> status() == Status.DOWNLOADED);
        File file = new File(cache.getItemPath(URI));
        assertEquals(64000, file.length());
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertTrue(cache.isItemDownloaded(URI));
        assertFalse(Host.service(AudioService.class).isPlaying());
        assertEquals(64000, (int) progress.get(progress.size() - 1));
        // A second request finds the copy and leaves the foreground.
        select(12);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDuringADownloadLeavesNothingDownloaded() throws InterruptedException {
        // Holding back the second half keeps the download running while cancel arrives.
        hold = new CountDownLatch(1);
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(12);
        screen.get().onContextItemSelected(item);
        // Only the started intent is delivered, with no pump, so nothing here waits on the held
        // download.
        Host.deliverStarted();
        // Cancel is picked only once the first 32000 bytes have gone out, so it lands
        // mid-download.
        assertTrue(halfSent.await(5, TimeUnit.SECONDS));
        item.setGroupId(13);
        screen.get().onContextItemSelected(item);
        Host.deliverStarted();
        // The server is released only after cancel is delivered, so the download cannot finish
        // first.
        hold.countDown();
        until(() -> status() == Status.CANCELLED);
        assertFalse(cache.isItemDownloaded(URI));
        // Cancel leaves no partial file in the cache folder.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() {
        select(12);
        // Waiting for SAVED means the map has been written before the delete.
        until(() -> heard.contains("SAVED"));
        File file = new File(cache.getItemPath(URI));
        select(19);
        assertFalse(file.exists());
        assertFalse(cache.isItemDownloaded(URI));
        assertEquals(Status.READY, status());
        assertEquals("[DOWNLOADED, SAVED, DELETED]", heard.toString());
        // The service ends before the file is deleted: the map it leaves behind is reset.
        select(12);
        until(() -> cache.isItemDownloaded(URI));
        file = new File(cache.getItemPath(URI));
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(19);
        screen.get().onContextItemSelected(item);
        Host.stop(AudioCacheService.class);
        Host.pump();
        assertFalse(file.exists());
        // The static map kept under cacheFilename, not only the instance's field, must show the
        // item reset.
        assertFalse(AudioCacheService.getCacheMap(cache.cacheFilename).isDownloaded(URI));
    }

    @Test
    public void rewindResetsTheSavedPositionAndSeeksThePlayingTrack() {
        // A saved position of 1500 ms is set first; group 18 must reset it to 0 even when nothing
        // plays.
        cache.setItemProgress(URI, 1500);
        select(18);
        assertEquals(0, cache.getItem(URI).progress);
        // Group 14 starts playing; one second later the position is past 1000 ms, well inside the
        // 4000 ms track.
        select(14);
        Host.advance(1000);
        AudioService player = Host.service(AudioService.class);
        assertTrue(player.getCurrentPosition() >= 1000);
        select(18);
        // Under 100 ms means the seek went to the start rather than to a kept position.
        assertTrue(player.getCurrentPosition() < 100);
    }

    @Test
    public void refusedOrFailedDownloadsEndInNoDownload() {
        // Offline, the download is refused at once: no entry is added and the service leaves the
        // foreground.
        Host.setOnline(false);
        select(12);
        assertFalse(cache.containsItem(URI));
        assertTrue(shadowOf(cache).isForegroundStopped());
        Host.setOnline(true);
        // A 500 status, then a 200 with an HTML type: each adds exactly one ERROR and no file.
        code = 500;
        select(12);
        until(() -> Collections.frequency(heard, "ERROR") == 1);
        code = 200;
        type = "text/html; charset=utf-8";
        select(12);
        until(() -> Collections.frequency(heard, "ERROR") == 2);
        assertEquals(Status.ERROR, status());
        assertFalse(heard.contains("DOWNLOADED"));
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void theMapOutlivesTheServiceInItsFile() throws Exception {
        select(12);
        until(() -> heard.contains("SAVED"));
        assertTrue(saved().contains("remote.wav"));
        // The service counts a change as unsaved only when its millisecond is later than the save's.
        Thread.sleep(2);
        cache.setItemProgress(URI, 1000);
        // saveCache only starts an intent; deliverStarted hands it over, and the loop waits about
        // 5 seconds at most for 1000 to reach the file.
        cache.saveCache(cache.cacheFilename);
        Host.deliverStarted();
        for (int n = 0; n < 1000 && !holds("1000"); n++)
            Thread.sleep(5);
        // A change after the saver has written and before its reply is still unsaved.
        Thread.sleep(2);
        cache.setItemProgress(URI, 1500);
        Host.pump();
        // Stopping the service must write the unsaved 1500, which the file then holds.
        Host.stop(AudioCacheService.class);
        until(() -> holds("1500"));
        // Next time the screen binds, in a new process:
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        restart();
        // The restarted screen reads the map back from the file, keeping both the copy and the
        // 1500 position.
        until(() -> cache.isItemDownloaded(URI));
        assertEquals(1500, cache.getItem(URI).progress);
    }

    @Test
    public void anOldScreenCacheFileIsMergedInAndDeleted() {
        assertEquals(7, cache.getItem(OLD).progress);
        assertFalse(app.getFileStreamPath("Audio592384_cache.dat").exists());
    }

    @Test
    public void theServiceTakesItsOwnIntents() {
        send("DOWNLOAD");
        until(() -> heard.contains("SAVED"));
        File file = new File(cache.getItemPath(URI));
        assertTrue(file.exists());
        send("DELETE");
        assertFalse(file.exists());
        send("SAVE_CACHE");
        // SAVE_CACHE gives the fourth broadcast; LOAD_CACHE gives the fifth and replaces the map
        // object with one read from the file.
        until(() -> heard.size() == 4);
        AudioCacheMap before = cache.cacheMap;
        send("LOAD_CACHE");
        until(() -> heard.size() == 5);
        assertNotSame(before, cache.cacheMap);
        assertEquals(Status.READY, status());
        assertEquals("[DOWNLOADED, SAVED, DELETED, SAVED, LOADED]", heard.toString());
    }

    @Test
    public void cacheSyncFollowsTheFilesAndThePlayer() {
        select(12);
        until(() -> status() == Status.DOWNLOADED);
        // With its file deleted outside the service, the restarted screen finds the item at NONE.
        new File(cache.getItemPath(URI)).delete();
        restart();
        assertEquals(Status.NONE, status());
        // Group 14 plays the remote track with no copy, so after a restart its status is
        // STREAMING.
        select(14);
        restart();
        assertEquals(Status.STREAMING, status());
    }
}
