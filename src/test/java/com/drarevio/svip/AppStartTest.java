/*
 * Launches the screen as the launcher does and compares Host's text rendering of it: four rows
 * with their descriptions, play shown instead of pause, zeroed times and no current track.
 */
package com.drarevio.svip;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launchShowsTheFourTracksAndIdleControls() {
        assertEquals("title: Audio\n"
                + "  Morning Tone - A short bundled tone.\n"
                + "  Evening Tone\n"
                + "  Remote Tone - A tone fetched from the server.\n"
                + "  Live Radio - An endless live stream.\n"
                + "controls: shuffle prev play next repeat\n"
                + "times: 0:00 / 0:00\n"
                + "playing: No track\n", Host.screen(Host.launch().get()));
    }
}
