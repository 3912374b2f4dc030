/*
 * Opens the Track info dialog from the context menu (group 6) for playlist rows and checks the
 * text it shows. For files that is the tags from the shadowed metadata retriever, with the
 * playlist's title and description standing in for missing tags. For the live stream at position 3
 * it is the StreamServer's stats. The server runs on port 8765 and is stopped after each test, and
 * two listeners connect before a fetch so the stats show known counts. Other tests cover a stopped
 * server, cancelling the progress dialog, keeping the fetch and the dialog's scroll across
 * rotation, and parsing the stats page.
 */
package com.drarevio.svip;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String LIVE = "Live Radio\n\nTone A, 440 Hz\nOnline\nListeners: 2 (1 unique)\n"
            + "Peak listeners: 2\nMax listeners: 32\nBitrate: 64 kbps\nAn endless live stream.\n";
    /**
     * Created for each test; askInfo reads the activity through it every time, since recreation
     * swaps the instance.
     */
    private final ActivityController<Audio592384> controller = Host.launch();
    private StreamServer server;
    /** Held, so that the collector does not close the listeners' connections. */
    private final List<InputStream> listeners = new ArrayList<>();

    @After
    public void stopServer() throws IOException {
        if (server != null) {
            server.stop();
        }
    }

    /** Picks "Track info" in the context menu of the row at position. */
    private Audio592384 askInfo(int position) {
        // The item id carries the row position.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        controller.get().onContextItemSelected(item);
        return controller.get();
    }

    /** The info dialog's title, then each section that shows, a line each. */
    private static String info() {
        Host.pump();
        View root = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            String text = Host.text(root, id);
            // Hidden sections give null and add nothing, so the result lists only visible lines.
            out.append(text != null ? text + "\n" : "");
        }
        return out.toString();
    }

    /** Starts the server with two listeners, both from this machine. */
    private void startServer() throws IOException {
        server = StreamServer.start(8765);
        for (int n = 0; n < 2; n++) {
            listeners.add(new URL("http://127.0.0.1:8765/live").openStream());
            // Reading one byte waits until the server has counted this listener, which it does
            // before sending anything.
            listeners.get(n).read();
        }
    }

    @Test
    public void bundledTrackShowsItsMetadata() throws IOException {
        // The device reads the tags of the file at this offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The asset's offset inside the package forms the key the shadow will look up.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio592384/playlist_0/morning.wav");
        String key = "asset@" + fd.getStartOffset();
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_ARTIST, "The Birds");
        ShadowMediaMetadataRetriever.addMetadata(key, METADATA_KEY_YEAR, "2001");
        askInfo(0);
        // No album tag was added, so that section stays hidden; the description comes from the
        // playlist.
        assertEquals("Sunrise\nThe Birds\n2001\nA short bundled tone.\n", info());
    }

    @Test
    public void remoteFileAfterABundledOneShowsItsOwnMetadata() {
        askInfo(0);
        // No tags are registered for the bundled file here, so the playlist title shows.
        assertEquals("Morning Tone\nA short bundled tone.\n", info());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String uri = "http://127.0.0.1:8765/remote.wav";
        // The shadow is keyed by the URI string, so this test needs no server.
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ARTIST, "Stand-in");
        ShadowMediaMetadataRetriever.addMetadata(uri, METADATA_KEY_ALBUM, "Tones");
        askInfo(2);
        // No title tag: the playlist's title.
        assertEquals("Remote Tone\nStand-in\nTones\nA tone fetched from the server.\n", info());
    }

    @Test
    public void liveStreamShowsTheServersFigures() throws IOException {
        startServer();
        askInfo(3);
        assertEquals(LIVE, info());
    }

    @Test
    public void liveStreamWithServerStoppedShowsBasicInfoThenSkipsTheFetch() throws IOException {
        Audio592384 activity = askInfo(3);
        // With nothing listening the fetch fails, and only the title and description remain.
        assertEquals("Live Radio\nAn endless live stream.\n", info());
        ShadowDialog.getLatestDialog().dismiss();
        startServer();
        askInfo(3);
        // No task is started for the second request even though the server is now up.
        assertNull(activity.trackInfoTask);
        assertEquals("Live Radio\nAn endless live stream.\n", info());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws IOException {
        startServer();
        Audio592384 activity = askInfo(3);
        // Cancels the progress dialog shown while the stats are fetched.
        ShadowDialog.getLatestDialog().cancel();
        Host.pump();
        assertNull(activity.trackInfoTask);
        assertFalse(activity.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp")
    public void rotationBringsBackTheFetchAndTheDialogWithItsScroll() throws IOException {
        startServer();
        askInfo(3);
        // Recreation in landscape while the fetch is pending must still end in the full stats
        // dialog.
        RuntimeEnvironment.setQualifiers("+land");
        Host.recreate(controller);
        assertEquals(LIVE, info());
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 40);
        RuntimeEnvironment.setQualifiers("+port");
        Host.recreate(controller);
        assertEquals(LIVE, info());
        // The scroll set in landscape survives the second recreation.
        assertEquals(40, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statsPageParsing() {
        // Fields come in the server's order: current, status, peak, maximum, unique, bitrate,
        // song. The song keeps its commas, so only the first six commas split.
        StreamInfo info = ShoutcastInfoTask.parse("<html><body>3,0,5,10,2,128,Song, with commas</body></html>");
        assertEquals("3 0 5 10 2 128 Song, with commas", info.currentListeners + " " + info.status + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate
                + " " + info.getSongTitle());
        // A body without the seven fields and one with a non-number in the maximum's place both
        // give null.
        assertNull(ShoutcastInfoTask.parse("<html><body>Server busy</body></html>"));
        assertNull(ShoutcastInfoTask.parse("1,1,1,many,1,64,Song"));
    }
}
