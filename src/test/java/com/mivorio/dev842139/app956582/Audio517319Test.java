package com.mivorio.dev842139.app956582;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio517319 as the root screen opens it: its list (two bundled tones, the live stream, the stand-in's playlist.m3u (three entries)
 * and the download), playback controls, shuffle and repeat, refresh, track info through its own
 * helpers, set as sound, share and download (the tests are in AudioScreenHarness).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio517319Test extends AudioScreenHarness<Audio517319> {

    @Override
    Class<Audio517319> screenClass() {
        return Audio517319.class;
    }

    @Override
    int expandedTrackCount() {
        return 7;
    }

    @Override
    Playlist managerPlaylist() {
        return Audio517319_PlaylistManager.getCurrentPlaylist();
    }

    @After
    public void forgetThePlaylist() {
        Audio517319_PlaylistManager.setCurrentPlaylist(null);
    }
}
