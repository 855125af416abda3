package com.mivorio.dev842139.app956582;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio517322 as the root screen opens it: its list (two bundled tones, the live stream, the stand-in's podcast feed (two episodes)
 * and the download), playback controls, shuffle and repeat, refresh, track info through its own
 * helpers, set as sound, share and download (the tests are in AudioScreenHarness).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio517322Test extends AudioScreenHarness<Audio517322> {

    @Override
    Class<Audio517322> screenClass() {
        return Audio517322.class;
    }

    @Override
    int expandedTrackCount() {
        return 6;
    }

    @Override
    Playlist managerPlaylist() {
        return Audio517322_PlaylistManager.getCurrentPlaylist();
    }

    @After
    public void forgetThePlaylist() {
        Audio517322_PlaylistManager.setCurrentPlaylist(null);
    }
}
