/*
 * Drives the Audio592384 screen the way a user would, through row taps, buttons, menu items and
 * the seek bar, and checks both what Host.screen renders and the state AudioService reports. Each
 * test starts from launchOffline, and relaunches with the controller or Host when it needs a fresh
 * screen. The helpers tapRow, click, menu and drag each act and then call Host.pump, so the
 * asserts that follow read the state after the action. Time moves only through Host.advance, and
 * positions and durations are in milliseconds.
 */
package com.drarevio.svip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playback as a user drives it on the screen. The device is offline, so the playlist comes from
 * the arrays at once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Source of the Remote Tone row: the share text must end with it, and the failing-track test
     * registers an IOException for exactly this data source.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/remote.wav";
    private ActivityController<Audio592384> controller;
    private Audio592384 activity;

    @Before
    public void launchOffline() {
        // Set before Host.launch, because the screen decides at launch how it builds its playlist;
        // the shuffle test calls setOnline(true) and relaunches when it needs the online path.
        Host.setOnline(false);
        controller = Host.launch();
        activity = controller.get();
    }

    private AudioService service() {
        // Looked up on every call rather than kept in a field, so a test that relaunches or stops
        // the service reads whatever Host hands out at that moment.
        return Host.service(AudioService.class);
    }

    /**
     * The row marked current (null: none), then the controls between prev and next, the times
     * and the title line.
     */
    private void assertScreen(String current, String control, String times, String playing) {
        // A null current passes only if no line starts with "> "; otherwise the row text must fill
        // a whole line after "> ". The rest must end the screen exactly, e.g. ("pause", "0:02 /
        // 0:04", "Morning Tone") needs the screen to end with "controls: shuffle prev pause next
        // repeat\ntimes: 0:02 / 0:04\nplaying: Morning Tone\n". The screen text is the failure
        // message.
        String screen = Host.screen(activity);
        assertTrue(screen, current == null ? !screen.contains("\n> ") : screen.contains("\n> " + current + "\n"));
        assertTrue(screen, screen.endsWith("controls: shuffle prev " + control + " next repeat\ntimes: " + times
                + "\nplaying: " + playing + "\n"));
    }

    private void tapRow(int row) {
        // Called for its effect before the row's view holder is looked up; the text it returns is
        // not used here.
        Host.screen(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        Host.pump();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Host.pump();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        Host.pump();
    }

    private void drag(int millis) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, the same path a real drag takes; millis
        // is passed as the progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        Host.pump();
    }

    private ColorFilter tint(int id) {
        // Tests compare filters: equal to the play button's filter means an indicator is on, and
        // equal to the filter captured at launch means it is off.
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    @Test
    public void tapRowPlaysItAndTheTimesMove() {
        assertScreen(null, "play", "0:00 / 0:00", "No track");
        tapRow(0);
        assertScreen("Morning Tone - A short bundled tone.", "pause", "0:00 / 0:04", "Morning Tone");
        Host.advance(2000);
        assertScreen("Morning Tone - A short bundled tone.", "pause", "0:02 / 0:04", "Morning Tone");
        // The seek bar's progress is in milliseconds, so 2000 ms of playback divided by 1000 gives
        // 2.
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
        // Row 0 is a bundled track, so playing it must not count as streaming.
        assertEquals(false, service().isStreaming());
    }

    @Test
    public void pauseBlinksPlayResumesAndStopFromTheMenu() {
        tapRow(1);
        Host.advance(1000);
        click(R.id.pause);
        assertScreen("Evening Tone", "play", "0:01 / 0:04", "Evening Tone");
        // While paused the time field blinks every 500 ms: it shows "null" at 1.5 s and "0:01"
        // again at 2 s.
        Host.advance(500);
        assertScreen("Evening Tone", "play", "null / 0:04", "Evening Tone");
        Host.advance(500);
        assertScreen("Evening Tone", "play", "0:01 / 0:04", "Evening Tone");
        click(R.id.play);
        Host.advance(1000);
        assertScreen("Evening Tone", "pause", "0:02 / 0:04", "Evening Tone");
        menu(R.id.stop);
        // Stop keeps the row marked and the 0:04 duration but empties the title line, and the
        // service then reports position -1.
        assertScreen("Evening Tone", "play", "0:00 / 0:04", "");
        assertTrue(service().isStopped());
        assertEquals(-1, service().getCurrentPosition());
    }

    @Test
    public void prevAndNextMoveTheListWhenIdleAndChangeTrackWhilePlaying() {
        // With nothing playing, next only moves the marker: the first press marks row 0 and the
        // second marks row 1, and the service stays stopped.
        click(R.id.next);
        click(R.id.next);
        assertScreen("Evening Tone", "play", "0:00 / 0:00", "No track");
        click(R.id.prev);
        assertScreen("Morning Tone - A short bundled tone.", "play", "0:00 / 0:00", "No track");
        assertTrue(service().isStopped());
        tapRow(1);
        // While row 1 plays, next starts row 2, which is the streamed track.
        click(R.id.next);
        assertScreen("Remote Tone - A tone fetched from the server.", "pause", "0:00 / 0:04", "Remote Tone");
        assertTrue(service().isStreaming());
        click(R.id.prev);
        assertScreen("Evening Tone", "pause", "0:00 / 0:04", "Evening Tone");
    }

    @Test
    public void dragTheSeekBarAndPlaybackGoesOnFromThere() {
        tapRow(0);
        Host.advance(1000);
        drag(3000);
        // The seek lands exactly on the dragged value; after 500 ms more the position is at least
        // 3500, which shows as 0:03.
        assertEquals(3000, service().getCurrentPosition());
        Host.advance(500);
        assertTrue(service().getCurrentPosition() >= 3500);
        assertScreen("Morning Tone - A short bundled tone.", "pause", "0:03 / 0:04", "Morning Tone");
    }

    @Test
    public void shuffleAndRepeatToastTintApplyAndOutliveTheScreen() {
        ColorFilter off = tint(R.id.indicator_shuffle);
        // The off filter must differ from the play button's, or the on/off checks below could not
        // tell the states apart.
        assertNotEquals(off, tint(R.id.play));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(off, tint(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            // The index expression maps ordinal 0 to the last toast and ordinal k to toast k-1, so
            // the pairs match only when OFF has ordinal 0, ONE_TRACK 1 and ALL_TRACKS 2; the
            // loop's clicks then cycle ONE_TRACK, ALL_TRACKS, OFF.
            assertEquals(toasts[mode.ordinal() == 0 ? 2 : mode.ordinal() - 1], ShadowToast.getTextOfLatestToast());
            assertEquals(mode, service().getRepeatMode());
            assertEquals(mode == Playlist.RepeatMode.OFF ? off : tint(R.id.play), tint(R.id.indicator_repeat));
        }
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        // The screen is destroyed with shuffle on and repeat set to ONE_TRACK, so the relaunch
        // below checks that both modes survive it.
        controller.pause().stop().destroy();
        // Online the new screen expands its playlist, and Refresh expands it again: shuffle follows.
        Host.setOnline(true);
        activity = Host.launch().get();
        assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(R.id.refresh);
        menu(R.id.repeat_mode_all);
        // Four presses of next with shuffle on and repeat all record the playlist index reached
        // after each press.
        List<Integer> visited = new ArrayList<>();
        for (int n = 0; n < 4; n++) {
            click(R.id.next);
            visited.add(service().getPlaylist().getCurrentIndex());
        }
        List<Integer> order = new ArrayList<>(service().getPlaylist().shuffleOrder);
        // Rotating the shuffle order to start at the first visited index must reproduce the
        // visits, e.g. order [2, 0, 3, 1] visited from 3 gives [3, 1, 2, 0]; this holds only if
        // next walks shuffleOrder cyclically.
        Collections.rotate(order, -order.indexOf(visited.get(0)));
        assertEquals(order, visited);
        click(R.id.play);
        // Seeks to 500 ms before the end and waits 1000 ms, so the track ends; after the fourth
        // visit, repeat all wraps back to the first one.
        drag(service().getDuration() - 500);
        Host.advance(1000);
        assertEquals(visited.get(0).intValue(), service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        // One click sets ONE_TRACK, so passing the 4-second end of Evening Tone at 4.5 s restarts
        // the same track below 1000 ms.
        click(R.id.indicator_repeat);
        tapRow(1);
        Host.advance(4500);
        assertScreen("Evening Tone", "pause", "0:00 / 0:04", "Evening Tone");
        assertTrue(service().getCurrentPosition() < 1000);
        click(R.id.indicator_repeat);
        Host.contextItem(activity, 15, 3);
        // The hour-long track (3600000 ms) lets the drag to 3599000 sit one second before its end,
        // which the 1500 ms advance passes.
        assertEquals(3600000, service().getDuration());
        drag(3599000);
        Host.advance(1500);
        // ALL_TRACKS wraps from the last row to row 0.
        assertEquals("Morning Tone", service().getNowPlayingText());
        click(R.id.indicator_repeat);
        Host.contextItem(activity, 15, 3);
        drag(3599000);
        Host.advance(1500);
        // With repeat OFF, the end of the last row stops playback and leaves the current index on
        // row 3.
        assertTrue(service().isStopped());
        assertEquals(3, service().getPlaylist().getCurrentIndex());
        tapRow(0);
        Host.advance(4500);
        // Repeat OFF still moves on from row 0 to row 1 when a track ends; it stops only after the
        // last row.
        assertEquals("Evening Tone", service().getNowPlayingText());
    }

    @Test
    public void shareNamesWhatPlaysAndGoToCurrentTrackToasts() {
        tapRow(2);
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The shared text is "Listening to " followed by the title, a space and the track's
        // source.
        assertEquals("Listening to Remote Tone " + REMOTE, sent.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuPlaysPausesAndStopsOnlyTheCurrentTrack() {
        Host.contextItem(activity, 15, 2);
        Host.advance(1000);
        Host.contextItem(activity, 16, 1);
        Host.contextItem(activity, 17, 1);
        assertTrue(service().isPlaying());
        Host.contextItem(activity, 16, 2);
        assertTrue(service().isPaused());
        Host.contextItem(activity, 14, 2);
        assertTrue(service().isPlaying());
        // The second played before the pause survives pause and resume: about 1000 ms divided by
        // 1000 gives 1.
        assertEquals(1, service().getCurrentPosition() / 1000);
        Host.contextItem(activity, 17, 2);
        assertTrue(service().isStopped());
        Host.contextItem(activity, 14, 0);
        assertScreen("Morning Tone - A short bundled tone.", "pause", "0:00 / 0:04", "Morning Tone");
    }

    @Test
    public void rotatingWhilePlayingBringsBackTheListAndTitle() {
        tapRow(2);
        Host.advance(1000);
        RuntimeEnvironment.setQualifiers("+land");
        // The recreated screen is a new instance, so the field is replaced before the screen is
        // read again.
        activity = controller.recreate().get();
        Host.pump();
        assertScreen("Remote Tone - A tone fetched from the server.", "pause", "0:01 / 0:04", "Remote Tone");
    }

    @Test
    public void comingBackAfterTheSystemEndedTheServiceShowsTheIdleControls() {
        tapRow(0);
        Host.advance(1000);
        controller.pause().stop();
        // The service is ended while the screen is stopped, so on return the list still marks row
        // 0 but the controls fall back to play with 0:00 / 0:00 and "No track".
        Host.stop(AudioService.class);
        controller.restart().resume();
        Host.pump();
        assertScreen("Morning Tone - A short bundled tone.", "play", "0:00 / 0:00", "No track");
    }

    @Test
    public void aTrackThatCannotBePlayedIsTriedAgainThenReported() {
        // Every prepare of the remote source now fails, so the service ends stopped after its
        // retries, with retryCount at 2 and the failure shown on the title line.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException());
        tapRow(2);
        assertTrue(service().isStopped());
        assertEquals(2, service().retryCount);
        assertScreen("Remote Tone - A tone fetched from the server.", "play", "0:00 / 0:00", "Unable to play Remote Tone");
    }

    @Test
    public void aShortLossOfAudioFocusPausesUntilFocusComesBack() {
        tapRow(0);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.pump();
        // A transient loss pauses playback, so the control shows play, and the next GAIN resumes
        // it.
        assertScreen("Morning Tone - A short bundled tone.", "play", "0:00 / 0:04", "Morning Tone");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.pump();
        assertScreen("Morning Tone - A short bundled tone.", "pause", "0:00 / 0:04", "Morning Tone");
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // After a permanent loss the later GAIN does not resume; no pump is needed because only
        // the service state is read.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service().isPaused());
    }

    @Test
    public void aPlayForAPlaylistNotLoadedWaitsForTheManager() throws InterruptedException {
        // Both the screen and the service are ended, so nothing holds a loaded playlist when the
        // PLAY intent arrives.
        controller.pause().stop().destroy();
        Host.stop(AudioService.class);
        Application app = RuntimeEnvironment.getApplication();
        Intent load = Audio592384_PlaylistManager.createLoadIntent(app, "Audio592384_playlist.json");
        app.startService(new Intent("com.drarevio.svip.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.drarevio.svip.extra.TRACK_INDEX", 1)
                .putExtra("com.drarevio.svip.extra.PLAYLIST_ID", "Audio592384/playlist_0")
                .putExtra("com.drarevio.svip.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        Host.pump();
        // After the pump the manager's status is no longer UNKNOWN, so the load intent passed with
        // PLAY has reached it, while the service waits in the stopped state.
        assertNotEquals(PlaylistStatus.UNKNOWN, Audio592384_PlaylistManager.readStatus(app));
        assertTrue(service().isStopped());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // The path matches the PLAYLIST_ID in the PLAY intent, and two tracks are enough for index
        // 1 to name "Evening".
        expander.path = "Audio592384/playlist_0";
        expander.setTracks(new String[]{"morning.wav", "evening.wav"}, new String[]{"Morning", "Evening"},
                new String[]{"", ""}, new String[]{"FILE", "FILE"});
        // The playlist is handed over off the main thread and the thread is joined before the
        // pump, so the service has received it by the time the asserts run and plays the waiting
        // index 1.
        Thread worker = new Thread(() -> AudioService.onPlaylistLoaded(expander.build()));
        worker.start();
        worker.join();
        Host.pump();
        assertTrue(service().isPlaying());
        assertEquals("Evening", service().getNowPlayingText());
    }
}
